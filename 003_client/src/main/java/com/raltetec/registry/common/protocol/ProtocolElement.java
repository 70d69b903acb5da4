package com.raltetec.registry.common.protocol;

import java.io.Serializable;

/**
 * One message of the registry protocol; a ProtocolPackage carries several.
 */
public interface ProtocolElement extends Serializable {
}
