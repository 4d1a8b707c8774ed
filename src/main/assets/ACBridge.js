// Bridge between an applet page and the app, injected by MyGamesActivity once the page has loaded.
// Each call loads scheme://appletId/argument in a hidden frame; the app's WebViewClient takes the
// request apart in shouldInterceptRequest. The app sets the schemes and the applet id after this.
var ACBridge = {
    clickScheme: 'acclick',
    logScheme: 'aclog',
    warnScheme: 'acwarn',
    errorScheme: 'acerror',
    lockScheme: 'aclockorientation',
    saveScheme: 'acsave',
    appletId: '',

    bridge: function (scheme, argument) {
        var frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = scheme + '://' + ACBridge.appletId + '/' +
            encodeURIComponent(argument === undefined ? '' : String(argument));
        document.documentElement.appendChild(frame);
        setTimeout(function () { frame.parentNode.removeChild(frame); }, 0);
    },
    click: function (tag) { ACBridge.bridge(ACBridge.clickScheme, tag); },
    log: function (message) { ACBridge.bridge(ACBridge.logScheme, message); },
    warn: function (message) { ACBridge.bridge(ACBridge.warnScheme, message); },
    error: function (message) { ACBridge.bridge(ACBridge.errorScheme, message); },
    lockOrientation: function () { ACBridge.bridge(ACBridge.lockScheme, 'LOCK'); },
    unlockOrientation: function () { ACBridge.bridge(ACBridge.lockScheme, 'UNLOCK'); },
    save: function (file) { ACBridge.bridge(ACBridge.saveScheme, file); }
};
