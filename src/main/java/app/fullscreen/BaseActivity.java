/*
 * An empty AppCompatActivity subclass; the loading activity extends it.
 */
package app.fullscreen;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

}
