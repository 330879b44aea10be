package com.hihonor.hwddmp.servicebus;

/** Auth listener of the block-chain service; the data bus only keeps it registered. */
interface IAuthListener {
}
