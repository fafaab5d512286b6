// The field with the given name (else with that id): "elementid:<id>|<TAGNAME>|<type>", or null.
(function () {
  var el = document.getElementsByName('[FIELDNAME]')[0] || document.getElementById('[FIELDNAME]');
  if (!el) return null;
  if (!el.id) {
    var n = window.stwKeyCount || 0;
    do { n++; } while (document.getElementById('stw' + n));
    el.id = 'stw' + n;
    window.stwKeyCount = n;
  }
  return 'elementid:' + el.id + '|' + el.tagName + '|' + (el.type || 'none');
})();
