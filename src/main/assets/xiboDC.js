/*
 * A data connector's side of the player bridge (window.xiboDCInterface). The connector's script
 * registers what runs at start with xiboDC.onInitialise(function (dataSetId, params) {...});
 * the player calls xiboDC.initialise(dataSetId, params) once the page has loaded.
 */
window.xiboDC = {
    dataSetId: null,
    params: null,
    handlers: [],
    onInitialise: function (handler) {
        this.handlers.push(handler);
    },
    initialise: function (dataSetId, params) {
        this.dataSetId = dataSetId;
        this.params = params;
        for (var i = 0; i < this.handlers.length; i++) {
            this.handlers[i](dataSetId, params);
        }
    },
    makeRequest: function (url, params) {
        return JSON.parse(window.xiboDCInterface.makeRequest(url, JSON.stringify(params || {})));
    },
    setData: function (key, value) {
        window.xiboDCInterface.setData(key, typeof value === 'string' ? value : JSON.stringify(value));
    },
    setCriteria: function (code, value, ttl) {
        window.xiboDCInterface.setCriteria(code, String(value), ttl || 0);
    },
    notifyHost: function (name) {
        window.xiboDCInterface.notifyHost(name);
    }
};
