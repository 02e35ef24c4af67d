package com.elneto.bureau.bean;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one row of a check-box list.
 */
public class HolderForCheckboxList {

	public CheckBox gardenBox;
	public TextView gardenName;
}
