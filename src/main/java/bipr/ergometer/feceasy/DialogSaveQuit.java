package bipr.ergometer.feceasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks for confirmation before the workout is saved and the workout screen closed.
 */
public class DialogSaveQuit extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.save_quit_question)
				.setPositiveButton(R.string.save_quit_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FECEasyMenu) getActivity()).sauverEtQuitter();
					}
				})
				.setNegativeButton(R.string.save_quit_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				})
				.create();
	}
}
