// Sets the scanned value into the focused text field, else the first text input or textarea: a
// textarea gets it on a new line after its text when appending is on. Answers the field, or null.
(function () {
  function isText(f) {
    return f && (f.tagName == 'TEXTAREA' || (f.tagName == 'INPUT' && /^(text|search|email|number|tel|url|password)$/.test(f.type)));
  }
  var el = document.activeElement;
  if (!isText(el)) {
    el = null;
    var fields = document.querySelectorAll('input, textarea');
    for (var i = 0; i < fields.length && !el; i++) if (isText(fields[i])) el = fields[i];
  }
  if (!el) return null;
  if (!el.id) {
    var n = window.stwKeyCount || 0;
    do { n++; } while (document.getElementById('stw' + n));
    el.id = 'stw' + n;
    window.stwKeyCount = n;
  }
  var value = '[VALUE]';
  el.value = (el.tagName == 'TEXTAREA' && '[TEXTAREAAPPEND]' == '1' && el.value) ? el.value + '\n' + value : value;
  el.focus();
  el.dispatchEvent(new Event('input', { bubbles: true }));
  el.dispatchEvent(new Event('change', { bubbles: true }));
  return 'elementid:' + el.id + '|' + el.tagName + '|' + (el.type || 'none');
})();
