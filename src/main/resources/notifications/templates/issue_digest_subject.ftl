<#ftl attributes={"description": "Email subject of an issue digest: the header, the issue id and its summary."}>
[${header}] ${issue.id} ${issue.summary}