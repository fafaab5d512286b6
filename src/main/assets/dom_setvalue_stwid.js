// Sets [VALUE] into the field whose key is [STWID]: a textarea gets it on a new line after its
// text when [TEXTAREAAPPEND] is 1. Answers the field, or null when there is none.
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
