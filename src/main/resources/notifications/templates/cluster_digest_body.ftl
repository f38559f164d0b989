<#ftl attributes={"description": "Email body of a cluster digest: the header, the issue and the root of its duplicate cluster, then the changes and the link to unsubscribe from the issue."}>
<html>
<body>
<p>${header?html}: ${issue.id?html} ${issue.summary?html}</p>
<#if clusterRoot??>
<p><@l10n key="notifications.Duplicate_of_{0}" args=[clusterRoot.id]/></p>
</#if>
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
