<#ftl attributes={"description": "Email body of an issue digest: the header, the issue id and summary, then the changes and the link to unsubscribe from the issue."}>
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
<p><a href="${Utils.getSettingUrlWithMute(recipient, issue)?html}"><@l10n key="notifications.Unsubscribe_from_this_issue"/></a></p>
</body>
</html>
