package com.nornelia.catv.android;

/**
 * Stand-in for the maker's WeChat order server, a billing service that is not rebuilt here.
 * It knows of no payment, so the order is unpaid; only a test's own call to markPaid changes that.
 */
public final class OrderServer {
    private static boolean paid;

    private OrderServer() {}

    static void markPaid() { paid = true; }

    public static boolean isPaid() { return paid; }
}
