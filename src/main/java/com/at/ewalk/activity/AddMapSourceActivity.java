/*
 * Lets the user choose how a new base or overlay map source will be defined, then opens the
 * matching XYZ or WMS setup screen and forwards the kind it was started with. The kind arrives as
 * the "TYPE" intent extra and changes only the title and what is passed on. When a setup screen
 * returns RESULT_MUST_RELOAD_MAPS, this screen hands that code back to its own caller and closes,
 * so the caller can reload its maps.
 */
package com.at.ewalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.at.ewalk.R;

public class AddMapSourceActivity extends CustomActivity {

    /**
     * Whether the source being added is a base map or an overlay; it is passed between screens by
     * name through the "TYPE" extra.
     */
    public enum Type {
        BASE_MAP_SOURCE,
        OVERLAY_MAP_SOURCE
    }

    /**
     * Request codes for the child screens; onActivityResult does not check them, so a result from
     * any child is handled the same way.
     */
    private static final int NEW_XYZ_MAP_SOURCE_ACTIVITY = 0;
    private static final int NEW_WMS_MAP_SOURCE_ACTIVITY = 1;
    private static final int NEW_WMTS_MAP_SOURCE_ACTIVITY = 2;

    private Type _type = Type.BASE_MAP_SOURCE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_map_source);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller must supply "TYPE" holding the exact name of a Type constant, since
        // Enum.valueOf throws on null or an unknown name.
        _type = Type.valueOf(getIntent().getStringExtra("TYPE"));

        if (_type == Type.OVERLAY_MAP_SOURCE)
            setTitle(R.string.choose_new_map_source_protocol_activity_title_new_overlay_map);

        Button add_xyz_button = findViewById(R.id.add_xyz_map_source_button);
        Button add_wms_button = findViewById(R.id.add_wms_map_source_button);

        add_xyz_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(AddMapSourceActivity.this, AddOrHandleXYZMapSourceActivity.class);
                i.putExtra("ACTION", AddOrHandleXYZMapSourceActivity.Action.NEW.name());
                // Forwards this screen's kind unchanged, so the child receives the same base or
                // overlay choice.
                i.putExtra("TYPE", _type.name());
                startActivityForResult(i, NEW_XYZ_MAP_SOURCE_ACTIVITY);
            }
        });

        add_wms_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(AddMapSourceActivity.this, AddWMSMapSourceActivity.class);
                i.putExtra("TYPE", _type.name());
                startActivityForResult(i, NEW_WMS_MAP_SOURCE_ACTIVITY);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.choose_new_map_source_protocol_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        int id = item.getItemId();

        if (item.getItemId() == android.R.id.home) {
            // Cancelling tells the caller that nothing was added and no reload is needed.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else if (id == R.id.choose_new_map_source_protocol_activity_menu_action_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.webview_activity_title_help));
            intent.putExtra("html-file", "html/pages/help_choose_new_map_source_protocol_activity.html");
            startActivity(intent);
        }
        else
            res = super.onOptionsItemSelected(item);

        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent output) {

        super.onActivityResult(requestCode, resultCode, output);

        // if we get the signal from the sub modules that a map source has been added, propagate the signal to the main map activity
        if (resultCode != Activity.RESULT_CANCELED && resultCode == MainActivity.RESULT_MUST_RELOAD_MAPS) {
            // Relays the reload signal one level up, whichever child sent it.
            setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
            finish();
        }
    }

}
