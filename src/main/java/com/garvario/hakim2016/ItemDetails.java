/*
 * Details holder tied to a PlayerHost. Its texts start as empty strings and its entries as a new
 * empty list, so a fresh instance holds no nulls.
 */
package com.garvario.hakim2016;

import java.util.ArrayList;
import java.util.List;

final class ItemDetails
{

    ItemDetails(PlayerHost playerhost)
    {
        owner = playerhost;
        title = "";
        subtitle = "";
        description = "";
        artUrl = "";
        entries = new ArrayList();
    }

    final PlayerHost owner;
    String title;
    String subtitle;
    String description;
    String artUrl;
    List entries;
}
