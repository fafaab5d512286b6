// Injected when a page starts: once per page, reports each clicked element to the app as
// "elementid:<id>|<TAGNAME>|<type>" (an element without an id gets a unique one).
(function () {
  if (window.stwClickListener) return 'ready';
  window.stwClickListener = true;
  document.addEventListener('click', function (e) {
    var el = e.target, n = window.stwKeyCount || 0;
    if (!el || !el.tagName) return;
    if (!el.id) {
      do { n++; } while (document.getElementById('stw' + n));
      el.id = 'stw' + n;
      window.stwKeyCount = n;
    }
    scantowebdom.scantowebclick('elementid:' + el.id + '|' + el.tagName + '|' + (el.type || 'none'));
  }, true);
  return 'ready';
})();
