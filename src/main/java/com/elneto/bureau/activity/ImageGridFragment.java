/*
 * Turns a picked audio item into a result for the host activity when requestCode is 100 or 101
 * with RESULT_OK. Both paths resolve the "uri" extra through the content resolver to a file path,
 * add path and duration extras to the activity's launch intent, set it as the result and finish.
 * Request 100 takes the duration from the media store column; request 101 measures it by preparing
 * a MediaPlayer and also returns the uri.
 */
package com.elneto.bureau.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.elneto.bureau.tools.ImageResizer;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ImageGridFragment";
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageResizer mImageResizer;
	boolean isFromPostGrow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	int duration = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 100){
				// Expects a non-null data intent carrying a "uri" extra.
				Uri dataU = data.getParcelableExtra("uri");
				String path = null;
				int dur = 0;

				String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };
				Cursor cursor = getActivity().getContentResolver().query(dataU, proj, null, null, null);
				// If the query returns no cursor or no rows, path stays null and dur 0, and both
				// are still returned.
				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					dur = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					System.out.println("duration:" + dur);
				}

				if (cursor != null) {
					cursor.close();
				}

				// The result is the activity's own launch intent with extras added, so the caller
				// also gets back every extra it sent.
				getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent().putExtra("path", path).putExtra("dur", dur));
				getActivity().finish();
			}
			// 101: the duration is measured by preparing a MediaPlayer, and the uri is returned as
			// well. If preparing fails, duration keeps its previous value, 0 on first use.
			if(requestCode == 101){
				Uri dataU = data.getParcelableExtra("uri");
				String path = null;
				String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };
				Cursor cursor = getActivity().getContentResolver().query(dataU, proj, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				}

				if (cursor != null) {
					cursor.close();
				}
				// The player is released whether or not prepare succeeds.
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.reset();
					mp.setDataSource(path);
					mp.prepare();
					duration = mp.getDuration();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mp.release();

				getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent().putExtra("path", path).putExtra("dur", duration).putExtra("uri", dataU));
				getActivity().finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
}
