<#ftl attributes={"description": "Email body of an issue digest: the header, the issue id and summary, then the changes."}>
<html>
<body>
<p>${header?html}: ${issue.id?html} ${issue.summary?html}</p>
<#if lastNotification?? && lastNotification>
<p><@l10n key="notifications.Lost_access"/></p>
</#if>
<#if change??>
<ul>
<#list change.events as event>
<li>${event.presentation?html}</li>
</#list>
</ul>
</#if>
</body>
</html>
