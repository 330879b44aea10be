/*
 * Holds the algorithm name strings X25519, Ed25519 and AssetEd25519 as constants in a class that
 * cannot be instantiated.
 */
package com.hihonor.securityengine.keymanager.constants;

/**
 * 算法类型，包括Ed25519和X25519
 *
 */
public class AlgorithmType {
    public static final String ALGORITHM_X25519 = "X25519";

    public static final String ALGORITHM_ED25519 = "Ed25519";

    public static final String ALGORITHM_ASSET_ED25519 = "AssetEd25519";

    private AlgorithmType() {}
}
