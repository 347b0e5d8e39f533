/* Stand-in for the host's ServletApplication (see README): a servlet or ruby application. */
package com.zenlafen.core.common.application;

public class ServletApplication extends Application
{
}
