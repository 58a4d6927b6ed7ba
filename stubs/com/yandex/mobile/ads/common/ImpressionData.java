package com.yandex.mobile.ads.common;

/**
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): data of a recorded impression.
 */
public interface ImpressionData {
}
