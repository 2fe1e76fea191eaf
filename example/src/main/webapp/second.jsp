<%@ taglib prefix="as" uri="http://ralnoro.com/taglib/flex/appSwitcher" %>
<as:appSwitcher appId="example" title="Second page"/>
<p>Second page. <a href="index.jsp?launchedFromAppSwitcher=true">Back</a></p>
