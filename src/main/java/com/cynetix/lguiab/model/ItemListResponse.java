/*
 * Adds an item list and count to a ServerResponse. AuthAllTask casts a status-0 AUTH_ALL reply to
 * this type and reads its items.
 */
package com.cynetix.lguiab.model;

import java.util.List;

// Referenced classes of package com.cynetix.lguiab.model:
//            ServerResponse

public final class ItemListResponse extends ServerResponse
{

    public ItemListResponse()
    {
        itemCount = 0;
        items = null;
    }

    public final void setItemCount(int i)
    {
        itemCount = i;
    }

    public final List getItems()
    {
        // Null until setItems is called.
        return items;
    }

    public final void setItems(List list)
    {
        items = list;
    }

    private int itemCount;
    private List items;
}
