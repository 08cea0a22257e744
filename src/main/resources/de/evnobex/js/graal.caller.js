// Body of function(obj, name, key): the script function that stands for the callable proxy obj.
return new Proxy(function () {}, {
	apply: function (t, self, args) { return obj(...args); },
	// a construct trap must return an object, so a plain result comes back boxed
	construct: function (t, args) { return Object(new obj(...args)); },
	get: function (t, k) { return k === '__object' ? obj : obj[String(k)]; },
	getOwnPropertyDescriptor: function (t, k) {
		return k === '__object' ? { value: obj, configurable: true } : Reflect.getOwnPropertyDescriptor(t, k);
	}
});
