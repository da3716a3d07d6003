/*
 * Screen offering the full version. It shows a title built from an HTML string resource. The
 * purchase button opens the market and then closes the screen. The close button and the back key
 * both leave with the slide_top exit animation and no enter animation. getStartIntent builds the
 * explicit intent used to open this screen.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class UpgradeActivity extends Activity
{
	@Bind (R.id.upgrade_title) TextView upgradeTitle;

	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_upgrade );
		// Must precede the setText call, because upgradeTitle is null until bind fills it.
		ButterKnife.bind( this );

		upgradeTitle.setText( Html.fromHtml( getString( R.string.upgrade_to_full ) ) );
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
		// Called right after super.onBackPressed finishes the activity, so the transition applies
		// to that exit. The 0 means the screen underneath appears without an animation.
		overridePendingTransition( 0, R.anim.slide_top );
	}

	@OnClick (R.id.purchase_button) void openMarket()
	{
		Util.openMarket( this );
		// Finishes after opening the market, so the upgrade screen is gone when the user returns.
		close();
	}

	@OnClick (R.id.close_upgrade) void close()
	{
		finish();
		overridePendingTransition( 0, R.anim.slide_top );
	}

	public static Intent getStartIntent( Context context )
	{
		Intent intent = new Intent( context, UpgradeActivity.class );
		return intent;
	}

}
