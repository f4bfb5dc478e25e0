/*
 * Start screen of four image buttons. Two open ImpellaMainActivity after setting the static isQSV
 * flag to false or true. One opens Category2Activity, and one hands a URL from string resources to
 * any app that can view it.
 */
package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quadalix.impella.R;

public class CategorySelectionActivity extends Activity {
    ImageView imgv_impella_resource,imgv_impella_connect,imgv_talking_with_patient,imgv_impella_qsv;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        imgv_impella_resource = (ImageView) findViewById(R.id.imgv_impella_resource);
        imgv_impella_resource.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick (View v) {
                // The flag is static, so the value set by the last tap stays in force for any
                // later launch.
                Impella.isQSV = false;
                Intent intent = new Intent(CategorySelectionActivity.this, ImpellaMainActivity.class);
                startActivity(intent);
            }
        } );



        imgv_talking_with_patient = (ImageView) findViewById(R.id.imgv_talking_with_patient);
        imgv_talking_with_patient.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick (View v) {
                // This path leaves isQSV untouched, keeping whatever an earlier tap set.
                Intent intent = new Intent(CategorySelectionActivity.this, Category2Activity.class);
                startActivity(intent);
            }
        } );

        imgv_impella_connect = (ImageView) findViewById(R.id.imgv_impella_connect);
        imgv_impella_connect.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick (View v) {
                // If no installed app can handle the view intent, startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.impella_connect_url)));
                startActivity(intent);
            }
        } );

        imgv_impella_qsv = (ImageView) findViewById(R.id.imgv_training_videos);
        imgv_impella_qsv.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick (View v) {
                Intent intent = new Intent(CategorySelectionActivity.this, ImpellaMainActivity.class);
                // The order relative to creating the intent does not matter, as the flag travels
                // in the static field, not in the intent.
                Impella.isQSV = true;
                startActivity(intent);
            }
        } );

    }
}
