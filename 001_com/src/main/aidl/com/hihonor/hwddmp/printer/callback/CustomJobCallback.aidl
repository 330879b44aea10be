package com.hihonor.hwddmp.printer.callback;

interface CustomJobCallback {
    void customJobGet(String jobs);
}
