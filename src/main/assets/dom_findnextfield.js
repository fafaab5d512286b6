// Focuses the next text field after the one with the given key and answers it;
// "elementid:null|" when there is none.
(function () {
  var list = [], fields = document.querySelectorAll('input, textarea');
  for (var i = 0; i < fields.length; i++) {
    var f = fields[i];
    if (f.tagName == 'TEXTAREA' || /^(text|search|email|number|tel|url|password)$/.test(f.type)) list.push(f);
  }
  var next = list[list.indexOf(document.getElementById('[STWID]')) + 1];
  if (!next) return 'elementid:null|';
  if (!next.id) {
    var n = window.stwKeyCount || 0;
    do { n++; } while (document.getElementById('stw' + n));
    next.id = 'stw' + n;
    window.stwKeyCount = n;
  }
  next.focus();
  return 'elementid:' + next.id + '|' + next.tagName + '|' + (next.type || 'none');
})();
