package com.welbelia.traveldua.billing;

public class BillingManager {
}
