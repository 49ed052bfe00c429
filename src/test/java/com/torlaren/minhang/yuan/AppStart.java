package com.torlaren.minhang.yuan;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the app from its launcher in Robolectric with the backend replacement,
 * prints the activity on top and saves a picture of its window under target/screens/.
 * With -Dlogin=NAME -Dpassword=PWD it signs in on the sign-in screen and goes on to the main board.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String login = System.getProperty("login");
        if (login == null) {
            report(host.launch(), "start");
        } else {
            report(host.signIn(login, System.getProperty("password", "")), "signed-in");
        }
    }

    private static void report(Activity top, String name) throws Exception {
        System.out.println("On top: " + (top == null ? "nothing" : top.getClass().getName())
                + "  picture: " + (top == null ? "-" : AppHost.screenshot(top, name)));
    }
}
