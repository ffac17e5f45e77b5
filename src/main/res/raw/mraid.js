// MRAID 3.0 for the ads the SDK shows: the ad calls window.mraid; commands go to the SDK through the
// MolocoMraidBridge JavaScript interface; the SDK pushes state into window.mraidbridge.
(function () {
  if (window.mraid) return;
  var native = window.MolocoMraidBridge;
  var listeners = {};
  var state = 'loading';
  var placementType = 'inline';
  var viewable = false;
  var supported = {};
  var screenSize = { width: 0, height: 0 };
  var maxSize = { width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) {
      try { listener.apply(null, args || []); } catch (e) { console.log('mraid listener: ' + e); }
    });
  }

  function command(name, params) {
    if (native) native.command(name, JSON.stringify(params || {}));
  }

  var mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      if (!listeners[event]) return;
      listeners[event] = listener ? listeners[event].filter(function (l) { return l !== listener; }) : [];
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return !!supported[feature]; },
    open: function (url) { command('open', { url: url }); },
    close: function () { command('close'); },
    expand: function (url) { command('expand', { url: url || null }); },
    resize: function () { command('resize'); },
    useCustomClose: function (value) { expandProperties.useCustomClose = !!value; command('useCustomClose', { useCustomClose: !!value }); },
    playVideo: function (url) { command('playVideo', { url: url }); },
    storePicture: function () { fire('error', ['storePicture is not supported', 'storePicture']); },
    createCalendarEvent: function () { fire('error', ['createCalendarEvent is not supported', 'createCalendarEvent']); },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (properties) { for (var k in properties) expandProperties[k] = properties[k]; },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (properties) {
      for (var k in properties) orientationProperties[k] = properties[k];
      command('setOrientationProperties', orientationProperties);
    },
    getScreenSize: function () { return screenSize; },
    getMaxSize: function () { return maxSize; },
    getCurrentPosition: function () { return currentPosition; },
    getDefaultPosition: function () { return defaultPosition; }
  };

  window.mraid = mraid;
  window.mraidbridge = {
    setState: function (value) { state = value; fire('stateChange', [value]); },
    setPlacementType: function (value) { placementType = value; },
    setIsViewable: function (value) { if (viewable !== value) { viewable = value; fire('viewableChange', [value]); } },
    setSupports: function (features) { supported = features; },
    setScreenMetrics: function (screen, max, current, def) {
      screenSize = screen; maxSize = max; defaultPosition = def;
      var changed = current.width !== currentPosition.width || current.height !== currentPosition.height;
      currentPosition = current;
      if (changed) fire('sizeChange', [current.width, current.height]);
    },
    notifyReady: function () { fire('ready'); },
    notifyError: function (message, action) { fire('error', [message, action]); }
  };
})();
