package alnero.confused;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of form fields; a failed check shows its error on the field.
 */
public class Validation {

	/**
	 * False, with an error on the field, when it holds nothing but spaces.
	 */
	public static boolean hasText(EditText editText) {
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError(editText.getContext().getString(R.string.validation_required));
			return false;
		}
		editText.setError(null);
		return true;
	}

	/**
	 * False, with an error on the field, when the text is no e-mail address, or is empty and
	 * required.
	 */
	public static boolean isEmailAddress(EditText editText, boolean required) {
		String text = editText.getText().toString().trim();
		if (text.length() == 0 && required) {
			editText.setError(editText.getContext().getString(R.string.validation_required));
			return false;
		}
		if (text.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
			editText.setError(editText.getContext().getString(R.string.validation_invalid_email));
			return false;
		}
		editText.setError(null);
		return true;
	}
}
