// The web client's side of the app's bridge: commands go to the app one at a time through
// WebClientBridge.exec("Category.method", json); the app answers through Api.clientCallback /
// Api.clientErrorCallback and asks for the next command with Api.queueReady().
var Api = (function () {
  var queue = [], waiting = {}, busy = false, nextId = 1, onReady = [];

  function decode(value) {
    if (typeof value !== 'string') {
      return value;
    }
    try {
      return JSON.parse(decodeURIComponent(value));
    } catch (e) {
      return value === 'null' ? null : value;
    }
  }

  function pump() {
    if (busy || queue.length === 0 || typeof WebClientBridge === 'undefined') {
      return;
    }
    busy = true;
    var cmd = queue.shift();
    WebClientBridge.exec(cmd.name, JSON.stringify(cmd.params));
  }

  return {
    send: function (name, params, done, failed) {
      params = params || {};
      if (done || failed) {
        params.requestId = 'r' + nextId++;
        waiting[params.requestId] = {done: done, failed: failed};
      }
      queue.push({name: name, params: params});
      pump();
    },
    ready: function (fn) {
      if (typeof DeviceInfo !== 'undefined' && DeviceInfo.available) {
        fn();
      } else {
        onReady.push(fn);
      }
    },
    queueReady: function () {
      busy = false;
      while (onReady.length) {
        onReady.shift()();
      }
      pump();
    },
    clientCallback: function (id, value) {
      var w = waiting[id];
      delete waiting[id];
      if (w && w.done) {
        w.done(decode(value));
      }
    },
    clientErrorCallback: function (id, error) {
      var w = waiting[id];
      delete waiting[id];
      if (w && w.failed) {
        w.failed(decode(error));
      }
    },
    fireForeground: function () {},
    fireBackground: function () {}
  };
})();
