package com.ralvevo.themepark;

import android.content.Intent;

import com.cynetix.lguiab.b_2;

final class PurchaseCallback implements b_2
{
	final LGUplusManager manager;
	
	PurchaseCallback(LGUplusManager m)
	{
		manager = m;
	}
	
	/**
	 * Finishes the activity on the UI thread without setting a result.
	 */
	@Override
	public final void b()
	{
		manager.runOnUiThread(new FinishActivityTask(this));
	}

	@Override
	public final void a()
	{
		Intent data = new Intent();
		data.putExtra("product_id", manager.productId);
		// -1 equals Activity.RESULT_OK; product_id is handed back to the caller.
		final int SUCCESS = -1;
		manager.setResult(SUCCESS, data);
		manager.finish();
	}
}
