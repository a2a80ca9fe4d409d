/*
 * A static recommendation screen whose return image reopens MainActivity and closes this activity.
 */
package com.galsadex.cPhoneTool.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galsadex.cPhoneTool.R;

public class RecommendActivity extends Activity {
	
	private ImageView ima;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cphone_recommend);
		
		ima=(ImageView) findViewById(R.id.imageReturn);

		ima.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View V) {

				Intent intent = new Intent(RecommendActivity.this, MainActivity.class);
				RecommendActivity.this.startActivity(intent);
				// Finishing here means Back from the new MainActivity does not land on this screen
				// again.
				RecommendActivity.this.finish();

			}
		});

	}
}
