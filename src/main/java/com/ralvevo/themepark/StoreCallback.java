/*
 * Receives purchase callbacks for the activity held in store and turns them into its result. The
 * completion paths call finishWithResult, which returns RESULT_OK with product_id and purchase_tid
 * read from store; c() and d() finish without setting a result here. Error codes are logged, and
 * only code 2003 with sub-code -2 or -5 also finishes, with a description. The remaining callbacks
 * only log.
 */
package com.ralvevo.themepark;

import android.content.Intent;
import android.util.Log;

import com.cynetix.iap.an;
import com.cynetix.iap.purchase.EtcInfo;
import com.cynetix.iap.purchase.ItemInfo;
import com.cynetix.iap.purchase.ItemUseConfirmMessage;

final class StoreCallback implements an
{
    final TStoreManager store;

    StoreCallback(TStoreManager storemanager)
    {
        super();
        store = storemanager;
    }

    @Override
    public final Boolean a()
    {
        return Boolean.valueOf(true);
    }

    @Override
    public final void b()
    {
        // The result carries only product_id and purchase_tid, with no description.
        finishWithResult(null);
    }

    @Override
    public final void a(int Error, int SubError)
    {
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onError. MainCode ")).append(Error).toString());
        // Codes other than the four listed, and code 2003 with any other sub-code, are only logged
        // and leave the activity open.
        switch (Error)
        {
        case 2000:
            Log.d("ThemePark", (new StringBuilder("TStoreManager. onError. HND_ERR_AUTH. SubErrorCode ")).append(SubError).toString());
            break;
        case 2001:
            Log.d("ThemePark", (new StringBuilder("TStoreManager. onError. HND_ERR_ITEMINFO. SubErrorCode ")).append(SubError).toString());
            break;
        case 2002:
            Log.d("ThemePark", (new StringBuilder("TStoreManager. onError. HND_ERR_ITEMQUERY. SubErrorCode ")).append(SubError).toString());
            break;
        case 2003:
            Log.d("ThemePark", (new StringBuilder("TStoreManager. onError. HND_ERR_ITEMPURCHASE. SubErrorCode ")).append(SubError).toString());
            // Both sub-codes end the purchase as a success, with a description such as "Ignore
            // network error. -2"; the two checks cannot both match, so finish runs once.
            if (SubError == -2)
            {
                finishWithResult((new StringBuilder("Ignore network error. ")).append(SubError).toString());
            }
            if (SubError == -5)
            {
                finishWithResult((new StringBuilder("Ignore network error. ")).append(SubError).toString());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final void c()
    {
        // No result is set here, so the caller sees whatever result was set before, or
        // RESULT_CANCELED if none was.
        store.finish();
    }

    @Override
    public final void d()
    {
        store.finish();
    }

    @Override
    public final void a(EtcInfo PData)
    {
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemAuthInfo. ")).append(PData.toString()).toString());
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemAuthInfo. ")).append(PData.getUserKey()).toString());
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemAuthInfo. ")).append(PData.getToken()).toString());
    }

    @Override
    public final void a(ItemUseConfirmMessage pInfo)
    {
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemUseQuery. ")).append(pInfo.toString()).toString());
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemUseQuery. ")).append(pInfo.getItemCode()).toString());
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemUseQuery. ")).append(pInfo.getItemName()).toString());
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onItemUseQuery. ")).append(pInfo.getUseCount()).toString());
    }

    @Override
    public final void a(ItemInfo pInfo[])
    {
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onWholeQuery. ")).append(pInfo.toString()).toString());
        Log.d("ThemePark", (new StringBuilder("TStoreManager. onWholeQuery. ")).append(pInfo.length).toString());
        // An empty array logs only its length.
        for (int i = 0; i < pInfo.length; i++)
        {
            Log.d("ThemePark", (new StringBuilder("TStoreManager. onWholeQuery. ")).append(pInfo[i].code).toString());
            Log.d("ThemePark", (new StringBuilder("TStoreManager. onWholeQuery. ")).append(pInfo[i].name).toString());
        }

    }

    /**
     * Builds the activity result: product_id and purchase_tid come from store, and description is
     * added only when non-null. -1 is Activity.RESULT_OK, and finish follows so the caller
     * receives it.
     */
    private void finishWithResult(String description)
    {
        Intent data = new Intent();
        data.putExtra("product_id", store.productId);
        data.putExtra("purchase_tid", store.orderId);
        if (description != null)
        {
            data.putExtra("description", description);
        }
        store.setResult(-1, data);
        store.finish();
    }
}
