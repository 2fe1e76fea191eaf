// Shows an application's title in the top-level switcher page.
define([], function() {
	return {
		updateTitle: function(appId, title) {
			var doc = window.top.document;
			var element = doc.getElementById(appId);
			doc.title = title;
			if (element) {
				element.textContent = title;
			}
		}
	};
});
