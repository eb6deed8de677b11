package com.ixredex.remotecamera;

/**
 * Ids of the sub-menu choices the menu fragments look up in their layouts.
 */
public final class ViewIds {
    public static final int iv_flash_off = R.id.iv_flash_off;
    public static final int iv_flash_on = R.id.iv_flash_on;
    public static final int iv_flash_auto = R.id.iv_flash_auto;
    public static final int iv_res_43 = R.id.iv_res_43;
    public static final int iv_res_169 = R.id.iv_res_169;
    public static final int iv_single = R.id.iv_single;
    public static final int iv_multi = R.id.iv_multi;
    public static final int iv_delay_0 = R.id.iv_delay_0;
    public static final int iv_delay_3 = R.id.iv_delay_3;
    public static final int iv_delay_10 = R.id.iv_delay_10;
    public static final int iv_auto = R.id.iv_auto;
    public static final int iv_adv = R.id.iv_adv;
}
