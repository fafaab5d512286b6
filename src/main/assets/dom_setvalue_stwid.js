// Sets the scanned value into the field with the given key: a textarea gets it on a new line after
// its text when appending is on. Answers the field, or null when there is none.
(function () {
  var el = document.getElementById('[STWID]');
  if (!el) return null;
  var value = '[VALUE]';
  el.value = (el.tagName == 'TEXTAREA' && '[TEXTAREAAPPEND]' == '1' && el.value) ? el.value + '\n' + value : value;
  el.focus();
  el.dispatchEvent(new Event('input', { bubbles: true }));
  el.dispatchEvent(new Event('change', { bubbles: true }));
  return 'elementid:' + el.id + '|' + el.tagName + '|' + (el.type || 'none');
})();
