// Body of function(obj, name, key): the script object that stands for the JsProxyObject obj.
// Every operation goes to obj's members; a symbol key goes on as its text.
var h = {
	get: function (t, k) {
		if (k === '__object') return obj;
		var s = String(k);
		return s in obj ? obj[s] : obj.prototype[k];
	},
	set: function (t, k, v) { obj[String(k)] = v; return true; },
	has: function (t, k) { return k === '__object' || String(k) in obj; },
	deleteProperty: function (t, k) { return delete obj[String(k)]; },
	ownKeys: function () { return Array.from(new Set(Object.keys(obj))); },
	getOwnPropertyDescriptor: function (t, k) {
		// an accessor, so that listing keys runs no getter
		if (h.has(t, k)) return { get: function () { return h.get(t, k); }, set: function (v) { h.set(t, k, v); }, enumerable: true, configurable: true };
	},
	defineProperty: function (t, k, d) { obj.defineMember(String(k), d); return true; },
	getPrototypeOf: function () { return obj.prototype; },
	setPrototypeOf: function (t, v) { obj.prototype = v; return true; }
};
return new Proxy({}, h);
