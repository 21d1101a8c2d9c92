// Stand-in for Unity's player activity (the game engine is not rebuilt): shows a placeholder text.
package puzzle.capitals.jigsaw;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("Unity player stand-in");
        setContentView(textView);
        Log.i("UnityPlayerActivity", "Unity player stand-in started");
    }
}
