/*
 * Shows the credits layout and closes the screen when the back image is tapped, returning to the
 * activity that launched it.
 */
package app.norsara.v1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Credits extends Activity {
	ImageView backImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);

		backImage = findViewById(R.id.imgBack);
		
		backImage.setOnClickListener(new View.OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
		        finish();
		    }
		});
	}
}
