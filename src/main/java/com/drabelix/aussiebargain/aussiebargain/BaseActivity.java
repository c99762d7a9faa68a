/*
 * Wraps every drawer screen's layout: setContentView inflates the shared drawer layout, puts the
 * screen's own layout inside its baseContent frame and sets the drawer's Toolbar as the support
 * action bar. Because the Toolbar is set here, getSupportActionBar returns null until a subclass
 * has called setContentView. The navigation listener is this activity, so every subclass shares
 * the same drawer navigation.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * Puts the screen's own layout into a navigation drawer with a Toolbar as the support action bar.
 * The drawer opens from the Toolbar's icon or by swipe, and its items open the app's main screens.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    protected DrawerLayout drawerLayout;

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent because it becomes the activity's root view.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout content = drawerLayout.findViewById(R.id.baseContent);
        getLayoutInflater().inflate(layoutResID, content, true);
        super.setContentView(drawerLayout);

        Toolbar toolbar = findViewById(R.id.baseToolbar);
        setSupportActionBar(toolbar);
        // The toggle draws the Toolbar's drawer icon, and syncState matches that icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.baseNavigation);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Any item not matched below, including the about item, opens AboutActivity.
        Class<?> target = AboutActivity.class;
        if (id == R.id.navHot) {
            target = HotActivity.class;
        } else if (id == R.id.navLive) {
            target = LiveActivity.class;
        } else if (id == R.id.navSearch) {
            target = SearchActivity.class;
        } else if (id == R.id.navSaved) {
            target = SaveActivity.class;
        } else if (id == R.id.navSubmit) {
            target = SubmitActivity.class;
        } else if (id == R.id.navNotification) {
            target = NotificationActivity.class;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // The current screen is not finished, so each pick stacks a new screen on the back stack.
        startActivity(new Intent(this, target));
        return true;
    }
}
