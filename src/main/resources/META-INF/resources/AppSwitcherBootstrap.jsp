<%-- The top-level switcher: reads appId, basePath, dojoPath and title, set by AppSwitcherTag before its forward --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
	<title>${title}</title>
	<script type="text/javascript">
		var dojoConfig={
			async: true,
			packages: [{
				name:'sas',
				location: '${basePath}/scripts/sas'}]
		};
	</script>
	<script src="${basePath}/scripts/${dojoPath.replace('"', '%22')}" type="text/javascript"></script>
</head>
<body>
	<h1 id="${appId}">${title}</h1>
	<%-- The page asked for once more, now inside the switcher; a " would end the attribute --%>
	<iframe src="${requestScope['javax.servlet.forward.request_uri']}?${requestScope['javax.servlet.forward.query_string'].replace('"', '%22')}${empty requestScope['javax.servlet.forward.query_string'] ? '' : '&'}launchedFromAppSwitcher=true" style="width:100%;height:80vh;border:0"></iframe>
</body>
</html>
