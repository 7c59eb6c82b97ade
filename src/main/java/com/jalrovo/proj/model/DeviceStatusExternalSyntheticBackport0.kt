/*
 * Declares an empty class with no members or behavior of its own.
 */
package com.jalrovo.proj.model

class `DeviceStatus$$ExternalSyntheticBackport0`
