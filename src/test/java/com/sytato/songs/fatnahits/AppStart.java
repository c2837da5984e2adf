/*
 * Launches the screen through Host and prints the toolbar title, then the visible text of each
 * list row and of the control bar. It then draws the whole window into a bitmap and writes it as a
 * PNG file. The texts helper walks a view tree depth first and serves both the row and the control
 * bar prints.
 */
package com.sytato.songs.fatnahits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host: launches the launcher screen, prints what it shows and writes
 * target/screen.png. Run with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Audio535669 activity = Host.launch(Audio535669.class, null).get();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, not every item of its
        // adapter, so rows off the screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts(list.getChildAt(i))));
        }
        System.out.println("Control bar: " + String.join(" | ", texts(activity.findViewById(R.id.music_controls))));

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must be laid out by the
        // time launch returns.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and FileOutputStream does not create
        // a missing folder.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden TextView adds nothing, but a hidden ViewGroup is still walked, so visible
        // TextViews inside it are listed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
