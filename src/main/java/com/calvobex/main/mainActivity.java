package com.calvobex.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen: home with the bottom bar (layout main) over its bottom; the bar opens
 * discovery and the personal centre.
 */
public class mainActivity extends homeActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Attaching to android.R.id.content adds the bar over homeActivity's content instead of
		// replacing it.
		getLayoutInflater().inflate(R.layout.main, (ViewGroup) findViewById(android.R.id.content), true);
		findViewById(R.id.tv_faxian).setOnClickListener(this);
		findViewById(R.id.tv_wode).setOnClickListener(this);
	}

	@Override
	public void onClick(View aView)
	{
		switch (aView.getId())
		{
			case R.id.tv_faxian:
				startActivity(new Intent(this, foundActivity.class));
				break;
			case R.id.tv_wode:
				startActivity(new Intent(this, personalActivity.class));
				break;
			default:
				// Any other id goes to homeActivity's handler.
				super.onClick(aView);
		}
	}
}
