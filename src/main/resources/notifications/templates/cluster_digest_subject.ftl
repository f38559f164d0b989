<#ftl attributes={"description": "Email subject of a cluster digest: the header, the issue id and its summary."}>
[${header}] ${issue.id} ${issue.summary}