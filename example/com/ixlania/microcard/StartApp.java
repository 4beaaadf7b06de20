/*
 * Drives a full launch inside Robolectric and writes what the user would see to standard output.
 * It starts CardService and runs WelcomeActivity, then builds MainActivity from the intent that
 * WelcomeActivity started. The print helper then walks the current tab's view tree depth first.
 */
package com.ixlania.microcard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cardservice.CardService;

import com.ixlania.microcard.welcome.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a phone would, with Robolectric as its host and the card service
 * stand-in behind it, and prints what MainActivity shows. Run it with the README's start command;
 * it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CardService.start();
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // Advances the main looper's clock by 2.5 seconds so that delayed tasks posted up to then
        // run. The next line reads whatever WelcomeActivity has started by that point, and it is
        // null if it has started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The captured intent is passed on unchanged, so MainActivity gets the same extras that
        // WelcomeActivity put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the tasks that MainActivity posted during setup, so the pager is filled before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_viewpager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        System.out.println("== " + main.getTitle() + " ==");
        for (int i = 0; i < tabs.getCount(); i++) {
            // The current tab is wrapped in brackets and the others are padded with spaces. For
            // example, a three-tab pager on item 1 prints " A ", "[B]", " C ", each followed by
            // its fragment's class name.
            System.out.println((i == pager.getCurrentItem() ? "[" + tabs.getPageTitle(i) + "]" : " " + tabs.getPageTitle(i) + " ")
                    + " " + tabs.getItem(i).getClass().getSimpleName());
        }
        // If the fragment returned by getItem has no view, getView is null and print writes
        // nothing, since null is neither a TextView nor a ViewGroup.
        print(tabs.getItem(pager.getCurrentItem()).getView());
    }

    /**
     * Any TextView subclass, such as a button or edit field, prints its text, or its hint in
     * parentheses when the text is empty. A ViewGroup is walked in child order, and every other
     * kind of view is skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
