// Stand-in for the captcha service's widget script, which can't be had here. It draws one
// sum to solve with a Verify button and reports the outcome through the page's options:
// onStart once shown, then onSuccess or onFail with the answer. Nothing more.
function CaptchaWidget(options) {
    var a = 1 + Math.floor(Math.random() * 9);
    var b = 1 + Math.floor(Math.random() * 9);
    options.el.innerHTML = '<div style="padding:16px;font:18px sans-serif;color:#212121">'
        + '<p>' + a + ' + ' + b + ' = ?</p>'
        + '<input id="widget-answer" type="number" style="font-size:18px;width:80px"> '
        + '<button id="widget-verify" style="font-size:18px;color:#fff;background:#1565c0;border:0;padding:8px 16px">Verify</button>'
        + '</div>';
    document.getElementById('widget-verify').onclick = function () {
        var answer = Number(document.getElementById('widget-answer').value);
        var data = {appId: options.appId, answer: answer};
        if (answer === a + b) {
            options.onSuccess(data);
        } else {
            options.onFail(data);
        }
    };
    options.onStart();
}
