<%@ taglib prefix="as" uri="http://ralnoro.com/taglib/flex/appSwitcher" %>
<as:appSwitcher appId="example" title="Example application"/>
<p>Example page. <a href="second.jsp?launchedFromAppSwitcher=true">Second page</a></p>
