package com.ixronia.HumoodAlKhudher;

/**
 * What a Metadata record belongs to.
 */
interface MetadataOwner {
}
