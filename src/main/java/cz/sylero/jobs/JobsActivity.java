/*
 * Jobs screen: the ContentView annotation names the activity_jobs layout, and onCreate adds
 * nothing to BaseActivity.
 */
package cz.sylero.jobs;

import android.os.Bundle;

import cz.sylero.R;
import cz.sylero.easy.activities.BaseActivity;

import roboguice.inject.ContentView;

@ContentView(value = R.layout.activity_jobs)
public class JobsActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
