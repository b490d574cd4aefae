// Stand-in for the Scoop theme library's picker screen (com.ftinc:scoop, not served): lists the
// registered flavors and stores the one tapped as the user's choice.
package com.ftinc.scoop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.annimon.stream.Stream;
import com.ftinc.scoop.Scoop;

import java.util.List;

public class ScoopSettingsActivity extends AppCompatActivity {
    private static final String EXTRA_TITLE = "com.ftinc.scoop.TITLE";

    public static Intent createIntent(Context context, String title) {
        return new Intent(context, ScoopSettingsActivity.class).putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        List<Scoop.Flavor> flavors = Scoop.getInstance().getFlavors();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                Stream.of(flavors).map(Scoop.Flavor::getName).toList()));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(flavors.indexOf(Scoop.getInstance().getCurrentFlavor()), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Scoop.getInstance().choose(flavors.get(position));
            finish();
        });
        setContentView(list);
    }
}
