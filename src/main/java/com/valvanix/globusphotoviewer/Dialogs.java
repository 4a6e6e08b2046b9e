package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.opengl.GLRenderer;

/**
 * Dialogs the overview shows over the GL surface.
 */
class Dialogs {

	private Activity activity;

	public Dialogs(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Asks for the album's password. The right one starts the same select animation an open album
	 * gets, a wrong one only shows a message. showCheckingMSG adds a line asking the user to check
	 * the password.
	 */
	public void showDialogForPassword(final AlbumEx album, final GLRenderer renderer, final PlanetManager manager, final Planet planet, final String musicName, boolean showCheckingMSG) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle("Enter album password...");
		if (showCheckingMSG) {
			builder.setMessage("Please check your password and try again.");
		}

		final EditText etPassword = new EditText(activity);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(etPassword);

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (album.checkPassword(etPassword.getText().toString())) {

					AnimationSelectPlanet asp = new AnimationSelectPlanet(activity, manager, null, planet, musicName, 70);
					renderer.addAnimation(null, asp, 70);
				} else {
					Toast.makeText(activity, "Wrong password!", Toast.LENGTH_LONG).show();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
