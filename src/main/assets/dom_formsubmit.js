// Submits the form of the current field, else the page's first form.
(function () {
  var el = document.activeElement;
  var form = (el && el.form) || document.forms[0];
  if (!form) return null;
  if (form.requestSubmit) form.requestSubmit(); else form.submit();
  return 'submitted';
})();
