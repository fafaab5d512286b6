// Run when a page finishes: gives every text input and textarea its key (its id), and when the
// scanner buttons setting is on adds, once, a scan button beside each that opens bwstw:?stwid=<key>.
(function () {
  var n = window.stwKeyCount || 0, count = 0;
  var fields = document.querySelectorAll('input, textarea');
  for (var i = 0; i < fields.length; i++) {
    var el = fields[i];
    if (el.tagName != 'TEXTAREA' && !/^(text|search|email|number|tel|url|password)$/.test(el.type)) continue;
    if (!el.id) {
      do { n++; } while (document.getElementById('stw' + n));
      el.id = 'stw' + n;
    }
    count++;
    if ('[SCANNERBUTTONS]' == '1' && !el.getAttribute('data-stwbutton')) {
      el.setAttribute('data-stwbutton', '1');
      var a = document.createElement('a');
      a.href = 'bwstw:?stwid=' + encodeURIComponent(el.id);
      a.className = 'stwscanbutton';
      a.textContent = 'Scan';
      a.style.cssText = 'margin-left:4px;padding:2px 6px;background:#1565C0;color:#FFF;text-decoration:none;font:12px sans-serif;';
      el.parentNode.insertBefore(a, el.nextSibling);
    }
  }
  window.stwKeyCount = n;
  return count;
})();
