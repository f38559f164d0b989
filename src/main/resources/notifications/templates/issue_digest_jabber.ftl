<#ftl attributes={"description": "Jabber message of an issue digest: the header, the issue id and summary, then the changes."}>
${header}: ${issue.id} ${issue.summary}
<#if lastNotification?? && lastNotification>
<@l10n key="notifications.Lost_access"/><#nt>
</#if>
<#if change??>
<#list change.events as event>
${event.presentation}
</#list>
</#if>
