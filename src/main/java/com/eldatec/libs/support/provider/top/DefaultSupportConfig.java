package com.eldatec.libs.support.provider.top;

import com.eldatec.libs.support.SupportConfig;

/**
 * The config that SupportManagerBuilder starts from, and the type that remote config builds from
 * the TFGCustomerSupport entry. Every field starts empty.
 */
public class DefaultSupportConfig extends SupportConfig {
}
