<#ftl attributes={"description": "Jabber message of a cluster digest: the header, the issue and its cluster root, then the changes."}>
${header}: ${issue.id} ${issue.summary}
<#if clusterRoot??>
<@l10n key="notifications.Duplicate_of_{0}" args=[clusterRoot.id]/><#nt>
</#if>
<#if lastNotification?? && lastNotification>
<@l10n key="notifications.Lost_access"/><#nt>
</#if>
<#if change??>
<#list change.events as event>
${event.presentation}
</#list>
</#if>
