package com.meldatia.app.bluefprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import java.util.List;
import org.junit.Test;

public class MainScreenTest extends Phone {

	@Test
	public void launcherOpensMainScreenAndStartsFilter() {
		MainActivity main = launch();
		ToggleButton toggle = (ToggleButton) main.getActionBar().getCustomView();
		assertTrue(toggle.isChecked());
		GridView grid = main.findViewById(R.id.gridFilter);
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals(4, ((ColorGridAdapter) grid.getAdapter()).getSelectedPosition());
		assertEquals(30, ((SeekBar) main.findViewById(R.id.seekOpacity)).getProgress());

		runService();
		List<ImageView> windows = windows();
		assertEquals(2, windows.size());
		assertEquals(View.VISIBLE, windows.get(0).getVisibility());
		assertEquals(prefs.getInt("FILTER_COLOR", 0), ((ColorDrawable) windows.get(0).getBackground()).getColor());
		assertEquals(View.VISIBLE, windows.get(1).getVisibility());
	}
}
