/*
 * Lets the Done key of a verification-code field act like the submit button by calling the
 * activity's onClick with submitButton; returning false leaves the editor's default handling in
 * place.
 */
package app.norvomex.texting.Activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class VerificationCodeEditorListener implements OnEditorActionListener
{
	final EnterVerificationCodeActivity activity;
	
	VerificationCodeEditorListener(EnterVerificationCodeActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			activity.onClick(activity.submitButton);
		}
		
		return false;
	}
}
