/*
 * Steps the user through four tutorial pages in one container, then records that the tutorial has
 * run and opens HotActivity. The first page comes from the layout. Each Next adds the next page,
 * hides the current one and pushes a back stack entry, while fragNo tracks the page shown (1 to
 * 4). Back lowers fragNo and lets the back stack pop, which removes the added page and shows the
 * hidden one again; on page 1 the stack is empty and back leaves the screen.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drabelix.aussiebargain.aussiebargain.fragments.FourthTutFragment;
import com.drabelix.aussiebargain.aussiebargain.fragments.SecondTutFragment;
import com.drabelix.aussiebargain.aussiebargain.fragments.ThirdTutFragment;

public class TutorialActivity extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    /**
     * Current page, 1 to 4; Next and back keep it equal to the back stack entry count plus one.
     */
    int fragNo;

    LinearLayout fragHolder;
    FragmentManager fm;
    FragmentTransaction ft;

    Fragment firstF, secondF, thirdF, fourthF;

    private static final String preferenceFile = "AussiePrefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        initializeUI();
        initializeFrag();



    }

    private void initializeUI()
    {
        fragHolder = findViewById(R.id.fragHolder);
        // A rebuilt screen (after a rotation) keeps its pages: one back stack entry for each after the first.
        fragNo = getSupportFragmentManager().getBackStackEntryCount() + 1;
    }

    private void initializeFrag()
    {
        fm = getSupportFragmentManager();
        firstF = fm.findFragmentById(R.id.tutFragOne);
        // Pages 2 and 3 are found by tag after a rebuild so that a later Next can still hide them.
        secondF = fm.findFragmentByTag("secondF");
        thirdF = fm.findFragmentByTag("thirdF");

        ft = fm.beginTransaction();

        // A rebuilt screen shows the page it showed before.
        if (fragNo == 1) ft.show(firstF);
        ft.commit();

    }

    public void tutNextPressed(View view)
    {
        ft = fm.beginTransaction();
        // Only enter and exit animations are set, so popping back plays none.
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);


        switch (fragNo)
        {
            case 1: secondF = new SecondTutFragment();
                ft.hide(firstF);
                ft.add(R.id.fragHolder, secondF, "secondF");
                ft.addToBackStack("firstF");
                fragNo++;
                break;
            case 2: thirdF = new ThirdTutFragment();
                ft.hide(secondF);
                ft.add(R.id.fragHolder, thirdF, "thirdF");
                ft.addToBackStack("secondF");
                fragNo++;
                break;
            case 3: fourthF = new FourthTutFragment();
                ft.hide(thirdF);
                // The fourth page has no tag; nothing looks it up, since Next on page 4 leaves the
                // screen.
                ft.add(R.id.fragHolder, fourthF);
                ft.addToBackStack("thirdF");
                fragNo++;
                break;
            case 4: Intent hotIntent = new Intent(TutorialActivity.this, HotActivity.class);

                //  Record that the tutorial has already run
                sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean("hasAlreadyRun", true);
                e.apply();

                startActivity(hotIntent);

                finish();
                break;
        }
        // On page 4 nothing was added to the transaction, so this commit changes no fragments.
        ft.commit();
    }

    @Override
    public void onBackPressed()
    {
        // Page 1 is the floor; back there goes to super with an empty back stack and finishes the
        // activity.
        if(fragNo != 1){
            fragNo--;
        }
        super.onBackPressed();
    }

}
