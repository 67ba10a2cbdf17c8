// Bridge to the SDK's native side: each call leaves as a URL in the scheme that QPCaptchaDialog
// checks, carrying {"functionName", "data", "callbackId"}; native answers through _sendResponseMessage.
(function () {
    var callbacks = {};
    var nextId = 0;

    window.callNative = function (functionName, data, callback) {
        var callbackId = '';
        if (callback) {
            callbackId = 'cb_' + (++nextId);
            callbacks[callbackId] = callback;
        }
        window.location.href = 'yunpian:' + JSON.stringify({functionName: functionName, data: data || {}, callbackId: callbackId});
    };

    window._sendResponseMessage = function (text) {
        var message = JSON.parse(text);
        var callback = callbacks[message.responseId];
        if (callback) {
            delete callbacks[message.responseId];
            callback(message.responseData);
        }
    };
})();
